/* Stand-in for the platform's form view: prints what the client would show; keeps the views opened in it by page id. */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IFormView parentView;
    private final Map<String, IFormView> views = new HashMap<>();
    private FormShowParameter shownForm;
    private ConfirmCallBackListener confirm;

    public FormView(FormShowParameter formShowParameter, IFormView parentView) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
    }

    /**
     * The duration is ignored and the tip is only printed; the platform's view shows it in the
     * client for that duration.
     */
    @Override
    public void showTipNotification(String message, int duration) {
        System.out.println("tip: " + message);
    }

    /**
     * The duration is ignored here too, unlike the platform's view, which uses it for how long the
     * client shows the message.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        System.out.println("success: " + message);
    }

    /**
     * The options and confirm type are ignored; the platform uses them to choose the buttons and
     * style of the client's message box.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        System.out.println("confirm " + listener.getCallBackId() + ": " + message);
        confirm = listener;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        System.out.println("form: " + parameter);
        views.put(parameter.getPageId(), new FormView(parameter, this));
        shownForm = parameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    @Override
    public void activate() {
        System.out.println("activate: " + formShowParameter.getPageId());
    }

    /**
     * Has an empty body here, while the platform sends the given view's pending actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }

    public ConfirmCallBackListener getConfirm() {
        return confirm;
    }
}
