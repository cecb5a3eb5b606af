/* Stand-in for the platform's confirm callback of a plug-in. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent);
}
