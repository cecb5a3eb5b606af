/* Stand-in for the platform's list view: its selected rows; a refresh loads the rows, has the plug-in package and prints them. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {

    private final AbstractListPlugin plugin;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, IFormView parentView, AbstractListPlugin plugin) {
        super(parameter, parentView);
        this.plugin = plugin;
        plugin.setView(this);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void refresh() {
        String entity = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, null, null, "id")) {
            plugin.packageData(new PackageDataEvent(row));
            System.out.println("row: " + row.getValues());
        }
    }
}
