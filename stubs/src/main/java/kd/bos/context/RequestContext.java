/* Stand-in for the platform's request context: the current user, tenant, account and trace id. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String userId = "1";
    private String userName = "administrator";
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The tenant and account ids are fixed here, while the platform reports those of the current
     * request.
     */
    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public String getTraceId() {
        return traceId;
    }
}
