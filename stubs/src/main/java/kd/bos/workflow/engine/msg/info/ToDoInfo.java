/* Stand-in for the workflow engine's to-do message: title, receivers and what is done with it. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class ToDoInfo {

    public enum State {
        NEW, DEAL, DELETE, DELETEANDCREATE, TRANSFER
    }

    private String title;
    private List<Long> userIds;
    private State state;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }
}
