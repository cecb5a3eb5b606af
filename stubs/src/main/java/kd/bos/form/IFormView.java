/* Stand-in for the platform's form view interface: the calls a plug-in makes on its view. */
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message, int duration);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    void activate();

    void sendFormAction(IFormView view);
}
