/*
 * Stand-in for the host platform's list plug-in base: the host attaches the list's view and calls
 * the event methods, which do nothing unless a plug-in overrides them.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListView;

public abstract class AbstractListPlugin {
    private ListView view;

    public ListView getView() {
        return view;
    }

    public void setView(ListView view) {
        this.view = view;
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }
}
