/* Stand-in for the platform's event after an operation: its key, the operation and its result. */
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {

    private final String operateKey;
    private final Object source;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(String operateKey, Object source, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.source = source;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Object getSource() {
        return source;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
