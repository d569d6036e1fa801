/*
 * Screen callbacks an Interactor calls while loading a payment or enrollment.
 */
package gateway.sdk.common.mvp;

public interface BaseView {

    void onPageLoaded();

    void showNoConnection();

    void loadPaymentUrl(String url);

    void postEnrollmentData(String content);
}
