// Stand-in for the host platform: what a plug-in can do with its form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getFormId();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    void updateView();

    void updateView(String key);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int millis);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int millis);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void invokeOperation(String operationKey);
}
