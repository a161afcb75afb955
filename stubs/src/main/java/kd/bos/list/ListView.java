/*
 * Stand-in for the host platform's list view: prints what a user would see, and keeps each
 * printed line and the last form shown.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListView {
    private final List<String> shown = new ArrayList<>();
    private FormShowParameter lastForm;

    public void showForm(FormShowParameter parameter) {
        lastForm = parameter;
        print("form " + parameter.getFormId() + " '" + parameter.getCaption() + "' "
                + parameter.getOpenStyle().getShowType() + ", callback "
                + parameter.getCloseCallBack().getActionId());
    }

    public void showTipNotification(String message) {
        print("tip: " + message);
    }

    public void invokeOperation(String operationKey) {
        print("operation " + operationKey);
    }

    public List<String> getShown() {
        return shown;
    }

    public FormShowParameter getLastForm() {
        return lastForm;
    }

    private void print(String line) {
        shown.add(line);
        System.out.println("[view] " + line);
    }
}
