/*
 * Checks card numbers by the Luhn checksum, walking the digits from the right.
 */
package gateway.sdk.utils;

public final class CardValidator {

    private CardValidator() {
    }

    /** The Luhn check of a card number given as digits only. */
    public static boolean isValid(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = Character.digit(digits.charAt(digits.length() - 1 - i), 10);
            // Any non-digit, such as the a in 41111111111111a1, fails at once. An empty string
            // sums to 0 and passes.
            if (digit < 0) {
                return false;
            }
            // Every second digit from the right is doubled, and a two-digit product loses 9: 8
            // becomes 16, then 7.
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        // For 4111111111111111: eight undoubled 1s give 8, seven doubled 1s give 14, and the
        // doubled 4 gives 8, so the sum is 30 and the number passes. Ending in 2 instead makes 31.
        return sum % 10 == 0;
    }
}
