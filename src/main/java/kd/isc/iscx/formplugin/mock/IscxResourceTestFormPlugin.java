/*
 * Runs a mock test of one resource, a data handler or a function, whose id comes in as the "resId"
 * custom parameter and is looked up again in each handler instead of being kept in a field. After
 * binding, it fills the connector grid ("entryentity") and puts an example JSON input into
 * code_input. The query_data operation opens a sampling form, and that form's result comes back
 * through closedCallBack into code_input. Before exec runs, the JSON is parsed and then the input
 * shape and the connector bindings are checked, with any failure cancelling the operation. After
 * exec, execTest runs the resource's test and writes either the output or the error stack to
 * code_output.
 */
package kd.isc.iscx.formplugin.mock;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataQuery;
import kd.isc.iscx.platform.core.res.meta.dp.AbstractDataReader;
import kd.isc.iscx.platform.core.res.meta.dp.EntriesReader;
import kd.isc.iscx.platform.core.res.meta.dp.ReferReader;
import kd.isc.iscx.platform.core.res.meta.fn.AbstractFunction;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.mocktest.MockTestUtil;

/**
 * 组件模拟测试
 */
public class IscxResourceTestFormPlugin extends AbstractFormPlugin implements MockTestConst {

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Clicks on these keys go to click, which acts only on modify_res; query_data and exec are
        // handled by their operate keys in afterDoOperation.
        addClickListeners("query_data", "exec", "next_set_dblink", "modify_res");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "get_input_data" is the callback id that dataSampling passes to FormOpener.showForm, so
        // this branch receives the sampling form's returned map.
        if ("get_input_data".equals(actionId)) {  // 输入数据采样
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                Object queryData = data.get("query_data");
                if (queryData != null) { // 采样并回填成功
                    // The keys "hasMore" and "isMultipleWithInput" match MockTestConst.HASMORE and
                    // ISMULTIPLE. When there are more rows than the limit, the message says one
                    // row was kept for single input, or at most five for batch input.
                    if (D.x(data.get("hasMore"))) { // 判断是否多于5条数据
                        if (!D.x(data.get("isMultipleWithInput"))) { // 单挑入参
                            getView().showSuccessNotification(ResManager.loadKDString("采样成功，实际获取到的数据超过5条，由于当前组件模型仅支持单条数据（Map格式）入参，此处仅采样1条作为输入数据。",
                                "IscxResourceTestFormPlugin_1", "isc-iscx-platform-formplugin"), 3500);
                        } else { // 批量入参
                            getView().showSuccessNotification(ResManager.loadKDString("采样成功，实际获取到的数据超过5条，此处限制不超过5条作为输入数据。",
                                "IscxResourceTestFormPlugin_2", "isc-iscx-platform-formplugin"), 3500);
                        }
                    } else {
                        getView().showSuccessNotification(ResManager.loadKDString("采样成功，已回填输入数据。", "IscxResourceTestFormPlugin_3", "isc-iscx-platform-formplugin"), 2000);
                    }
                    // Overwrites whatever the user typed with the sample's toString text, which is
                    // later parsed as JSON by beforeDoOperation and execTest.
                    CodeEdit codeInput = getView().getControl("code_input");
                    codeInput.setText(queryData.toString());
                }
            }
        } else if ("modify_res".equals(actionId)) {

        }
    }

    /**
     * 绑定数据事件
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        initMockTestForm(true);
    }

    /**
     * Called only from afterBindData with true, so the connector grid is always rebuilt from the
     * resource. Resources that are neither handlers nor functions leave code_input untouched, and
     * the grid is only refreshed.
     */
    private void initMockTestForm(boolean isInit) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        long resId = D.l(params.get("resId"));
        Resource res = ResourceUtil.getResource(resId);
        if (res instanceof DataHandler) {
            DataHandler testHandler = (DataHandler)res;
            // The sampling label is shown only when the handler's input model is an entity, table
            // or query model.
            getView().setVisible(supportsDataSampling(testHandler), "lab_data_sampling"); // 获取数据标签

            // 连接器初始化
            initConnector(entryentity, testHandler, isInit);

            // 初始化代码字段（code_input）值
            initInputExample(testHandler);
        } else if (res instanceof AbstractFunction) {
            AbstractFunction function = (AbstractFunction)res;
            // Functions take no connectors, so the grid is emptied and checkConnectors later
            // passes trivially for them.
            entryentity.clear();
            // The example is built from the function's declared inputs and is always written as a
            // single JSON object, never a list.
            Map<String, Object> mockInputs = MockTestUtil.getFuncInputParams(function.getInputs());

            getView().setVisible(false, "lab_data_sampling");
            CodeEdit codeInput = getView().getControl("code_input");
            codeInput.setText(Json2.toString(mockInputs));
        }
        getView().updateView("entryentity");
    }

    /**
     * 输入模型为实体、数据表或视图时支持数据采样
     */
    private boolean supportsDataSampling(DataHandler dataHandler) {
        // EntriesReader and ReferReader inputs are cast to DataComb and only the main model is
        // judged. Other handlers use getInput directly, and a null input falls through to false.
        AbstractDataModel input;
        if (dataHandler instanceof EntriesReader) {
            EntriesReader entriesReader = (EntriesReader)dataHandler;
            input = ((DataComb)entriesReader.getInput()).getMainModel();
        } else if (dataHandler instanceof ReferReader) {
            ReferReader referReader = (ReferReader)dataHandler;
            input = ((DataComb)referReader.getInput()).getMainModel();
        } else {
            input = dataHandler.getInput();
        }

        if (input != null) {
            String number = input.getResourceType().getNumber();
            // For example, a main model whose resource type number is "DataModel.Table" returns
            // true; any other number returns false.
            return ("DataModel.Entity".equals(number) || "DataModel.Table".equals(number)
                || "DataModel.Query".equals(number));
        }
        return false;
    }

    /**
     * 初始化页面用到的连接器
     */
    private void initConnector(DynamicObjectCollection entryentity, DataHandler testHandler, boolean isInit) {
        // 页面初始化时清空分录
        if (isInit) {
            entryentity.clear();
        }

        // 分录已有数据则保持不变，否则按组件所需连接器填充
        if (!entryentity.isEmpty()) {
            return;
        }

        // Adds one row per required system, with type set to the system number and sys_name set to
        // its name. connector_ref stays empty for the user to fill, and checkConnectors rejects
        // the exec while any row still lacks it.
        List<SystemInfo> systemInfos = testHandler.requiredConnectors();
        for (SystemInfo systemInfo : systemInfos) {
            DynamicObject item = entryentity.addNew();
            item.set("type", systemInfo.getNumber());
            item.set("sys_name", systemInfo.getName());
        }
    }

    /**
     * 初始化页面组件的输入示例
     */
    private void initInputExample(DataHandler testHandler) {
        // Example: a handler in batch mode gets code_input "[{...}]", a one-element array around
        // the example record; otherwise it gets the bare "{...}" object.
        boolean multipleWithInput = isMultipleWithMockTestInput(testHandler);
        Map<String, Object> mockInputs = getMockTestInputs(testHandler);

        String param;
        if (multipleWithInput) { // 批量入参模式（List）
            List<Map<String, Object>> list = new ArrayList<>(1);
            list.add(mockInputs);
            param = Json2.toString(list);
        } else {
            param = Json2.toString(mockInputs);
        }
        CodeEdit codeInput = getView().getControl("code_input");
        codeInput.setText(param);
    }

    /**
     * 是否使用批量入参执行还是单条数据输入执行 批量大小>1
     */
    private boolean isMultipleWithMockTestInput(DataHandler dataHandler) {
        // Readers count as single input even when they support batching and have batch mode on.
        // The same rule drives the example input, checkMultInput and the ISMULTIPLE flag sent to
        // sampling, so all three agree.
        if ((dataHandler instanceof BatchSupportable) && !(dataHandler instanceof AbstractDataReader)) {
            return ((BatchSupportable)dataHandler).isBatchMode();
        }
        return false;
    }

    /**
     * 根据数据执行器类型，获取执行器需要的输入参数，若输入包含多个数据模型，仅返回主数据模型的输入参数
     */
    private Map<String, Object> getMockTestInputs(DataHandler dataHandler) {
        if (dataHandler instanceof EntriesReader) {
            EntriesReader entriesReader = (EntriesReader)dataHandler;
            // Only the main model's fields become example keys; other models in the DataComb do
            // not appear in the example record.
            return MockTestUtil.getInputParams(((DataComb)entriesReader.getInput()).getMainModel().getDataType().getFields());
        } else if (dataHandler instanceof ReferReader) {
            ReferReader referReader = (ReferReader)dataHandler;
            return MockTestUtil.getInputParams(((DataComb)referReader.getInput()).getMainModel().getDataType().getFields());
        }
        // A handler with no input model gets an empty record.
        AbstractDataModel input = dataHandler.getInput();
        return input == null ? new HashMap<>() : MockTestUtil.getInputParams(input.getDataType().getFields());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operation = (AbstractOperate)source;
            String operateKey = operation.getOperateKey();
            // Only exec is validated here; query_data and other operations pass through unchanged.
            if ("exec".equals(operateKey)) { // 执行前校验
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                long resId = D.l(customParams.get("resId"));
                Resource resource = ResourceUtil.getResource(resId);
                // Other resource types skip validation and reach execTest, which shows the
                // unsupported-component error.
                if (resource instanceof DataHandler || resource instanceof AbstractFunction) {
                    CodeEdit codeInput = getView().getControl("code_input");
                    Object inputJson;
                    try {
                        inputJson = Script.parseJson(codeInput.getText());
                    } catch (Exception e) {
                        getView().showTipNotification(ResManager.loadKDString("输入信息解析失败，下方查看详情。", "IscxResourceTestFormPlugin_15", "isc-iscx-platform-formplugin"));
                        CodeEdit codeOutput = getView().getControl("code_output");
                        // The parse error's stack is written to code_output, and setCancel(true)
                        // cancels the exec operation.
                        codeOutput.setText(ShowStackTraceUtil.getErrorMsg(e));
                        args.setCancel(true);
                        return;
                    }
                    // The checks run in this order: JSON parse, then input shape (data handlers
                    // only), then connector binding. Each one cancels exec at the first failure, so
                    // execTest only runs on input that parses and has the expected shape.
                    if (resource instanceof DataHandler && checkMultInput(args, (DataHandler)resource, inputJson)) {
                        // Clears any previous run's output so it is not left beside the failure
                        // tip that checkMultInput just showed.
                        resetOutput();
                        return;
                    }
                    // Runs only after the shape check passes, so at most one tip is shown per exec
                    // attempt.
                    if (checkConnectors(args)) {
                        resetOutput();
                        return;
                    }
                }
            }
        }
    }

    /**
     * 校验多挑入参，两种处理模式对应不同的挑入参数
     */
    private boolean checkMultInput(BeforeDoOperationEventArgs args, DataHandler testHandler, Object inputJson) {
        // Example: a batch-mode handler given {"a":1} is rejected because a Map is not a List. A
        // single-mode handler given [{"a":1}] is rejected the other way. Either case returns true
        // after cancelling.
        if (isMultipleWithMockTestInput(testHandler)) {
            // 多挑入参
            if (!(inputJson instanceof List)) {
                getView().showTipNotification(ResManager.loadKDString("执行失败，当前组件批量大小设置>1，仅支持多条数据输入，即List格式入参，请重新组装测试数据。",
                    "IscxResourceTestFormPlugin_4", "isc-iscx-platform-formplugin"));
                args.setCancel(true);
                return true;
            }
        } else {
            // 单挑入参
            if (!(inputJson instanceof Map)) {
                getView().showTipNotification(
                    ResManager.loadKDString("执行失败，当前组件批量大小设置<=1，仅支持单条数据输入，即Map格式入参，请重新组装测试数据。", "IscxResourceTestFormPlugin_5", "isc-iscx-platform-formplugin"));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验执行组件中是否都指定了连接器
     */
    private boolean checkConnectors(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Stops at the first row with no connector_ref and names that row's system number. An
        // empty grid passes.
        for (DynamicObject item : entryentity) {
            String type = D.s(item.get("type"));
            DynamicObject connectorRef = item.getDynamicObject("connector_ref");
            if (connectorRef == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("系统（编码：%s）未绑定连接器。", "IscxResourceTestFormPlugin_6", "isc-iscx-platform-formplugin"), type));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("query_data".equals(operateKey)) { // 输入数据获取
            dataSampling();
        } else if ("exec".equals(operateKey)) { // 测试执行事件
            execTest();
        }
    }

    /**
     * 输入数据获取
     */
    private void dataSampling() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        long resId = D.l(params.get("resId"));
        Resource res = ResourceUtil.getResource(resId);
        if (res instanceof DataHandler) {
            DataHandler testHandler = (DataHandler)res;
            // The sampling form receives the main input model's id and the batch flag, and its
            // result returns through the "get_input_data" callback.
            if (supportsDataSampling(testHandler)) {
                Map<String, Object> formParams = new HashMap<>();
                if (testHandler instanceof EntriesReader) {
                    EntriesReader entriesReader = (EntriesReader)testHandler;
                    AbstractDataModel mainModel = ((DataComb)entriesReader.getInput()).getMainModel();
                    formParams.put(INPUT_RES_ID, mainModel.getId());
                } else if (testHandler instanceof ReferReader) {
                    ReferReader referReader = (ReferReader)testHandler;
                    AbstractDataModel mainModel = ((DataComb)referReader.getInput()).getMainModel();
                    formParams.put(INPUT_RES_ID, mainModel.getId());
                } else {
                    AbstractDataModel inputModel = testHandler.getInput();
                    // supportsDataSampling returned true here, which needs a non-null input, so
                    // getId is called on a non-null model.
                    formParams.put(INPUT_RES_ID, inputModel.getId());
                }
                formParams.put(ISMULTIPLE, isMultipleWithMockTestInput(testHandler));
                FormOpener.showForm(this, "iscx_data_sampling", ResManager.loadKDString("数据采样", "IscxResourceTestFormPlugin_7", "isc-iscx-platform-formplugin"), formParams, "get_input_data");
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前组件输入模型非：实体 / 数据表 / 视图，不支持输入数据采样。", "IscxResourceTestFormPlugin_8", "isc-iscx-platform-formplugin"));
            }
        }
    }

    /**
     * 测试执行
     */
    private void execTest() {
        CodeEdit codeInput = getView().getControl("code_input");
        // beforeDoOperation has already parsed this same text and cancelled on failure.
        Object inputJson = Script.parseJson(codeInput.getText());
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        long resId = D.l(customParams.get("resId"));
        Resource resource = ResourceUtil.getResource(resId);
        if (resource instanceof DataHandler) {
            DataHandler testHandler = (DataHandler)resource;
            // Relies on checkConnectors having already rejected rows without connector_ref,
            // because getConnectors dereferences it for every row.
            Map<String, Connector> conectors = getConnectors();

            CodeEdit codeOutput = getView().getControl("code_output");
            try {
                Object output = testHandler.test(inputJson, conectors);
                // Query handlers return a Map that carries "totalCount" and "$output", which
                // queryData unpacks. Other handlers' output is serialized as a whole.
                if (resource instanceof AbstractDataQuery) {
                    queryData(codeOutput, (Map<String, Object>)output);
                } else {
                    codeOutput.setText(Json2.toString(output));
                    getView().showSuccessNotification(ResManager.loadKDString("模拟测试成功，请查看输出数据。", "IscxResourceTestFormPlugin_11", "isc-iscx-platform-formplugin"), 5000);
                }
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("模拟测试失败，下方查看详情。", "IscxResourceTestFormPlugin_12", "isc-iscx-platform-formplugin"));
                codeOutput.setText(ShowStackTraceUtil.getErrorMsg(e));
            }
        } else if (resource instanceof AbstractFunction) {
            CodeEdit codeOutput = getView().getControl("code_output");
            try {
                AbstractFunction function = (AbstractFunction)resource;
                Object output = function.test(inputJson);
                codeOutput.setText(Json2.toString(output));
                getView().showSuccessNotification(ResManager.loadKDString("模拟测试成功，请查看输出数据。", "IscxResourceTestFormPlugin_11", "isc-iscx-platform-formplugin"), 5000);
            } catch (Exception e) {
                getView().showTipNotification(ResManager.loadKDString("模拟测试失败，下方查看详情。", "IscxResourceTestFormPlugin_12", "isc-iscx-platform-formplugin"));
                codeOutput.setText(ShowStackTraceUtil.getErrorMsg(e));
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("当前组件不支持模拟测试。", "IscxResourceTestFormPlugin_13", "isc-iscx-platform-formplugin"));
        }
    }

    /**
     * 数据查询测试结果
     */
    private void queryData(CodeEdit codeOutput, Map<String, Object> output) {
        // Example: totalCount 12 sets the label to say 12 rows with at most 5 shown, and
        // totalCount 3 gives a plain count. When totalCount is not positive, the label is left as
        // is. The output text is still written, and a notice appears only when "$output" is a
        // List: success if it is non-empty, a zero-rows tip if it is empty.
        int totalCount = D.i(output.get("totalCount"));
        Object object = output.get("$output");
        Label labelapGetdata = getView().getControl("lab_getdata_res");
        if (totalCount > 0) {
            if (totalCount > 5) {
                labelapGetdata.setText(String.format(ResManager.loadKDString("查询到的数据总行数为：%s，模拟测试时至多展示5条数据。", "IscxResourceTestFormPlugin_9", "isc-iscx-platform-formplugin"), totalCount));
            } else {
                labelapGetdata.setText(String.format(ResManager.loadKDString("查询到的数据总行数为：%s。", "IscxResourceTestFormPlugin_10", "isc-iscx-platform-formplugin"), totalCount));
            }
            getView().updateView("lab_getdata_res");
            codeOutput.setText(Json2.toString(object));
            getView().showSuccessNotification(ResManager.loadKDString("模拟测试成功，请查看输出数据。", "IscxResourceTestFormPlugin_11", "isc-iscx-platform-formplugin"), 5000);
        } else {
            codeOutput.setText(Json2.toString(object));
            if (object instanceof List) {
                List<Map<String, Object>> list = (List<Map<String, Object>>)object;
                if (!list.isEmpty()) {
                    getView().showSuccessNotification(ResManager.loadKDString("模拟测试成功，请查看输出数据。", "IscxResourceTestFormPlugin_11", "isc-iscx-platform-formplugin"), 5000);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("模拟测试成功，但查询的结果数据为0条。", "IscxResourceTestFormPlugin_14", "isc-iscx-platform-formplugin"), 5000);
                }
            }
        }
    }

    /**
     * 修改组件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // The cast holds for the controls registered in registerListener. Only modify_res acts
        // here.
        String key = ((Control)source).getKey();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        if ("modify_res".equals(key)) {// 修改组件
            long resId = D.l(customParams.get("resId"));
            // The editor opens only for a positive resId; its close returns with the "modify_res"
            // action id.
            if (resId > 0L) {
                ResourceEditorUtil.openResourceEditor(resId, this, "modify_res");
            }
        }
    }

    /**
     * 获取页面上的连接器数据集
     */
    private Map<String, Connector> getConnectors() {
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Keys are system numbers, so two rows with the same type keep only the later row's
        // connector.
        Map<String, Connector> conectors = new HashMap<>(entryentity.size());
        for (DynamicObject item : entryentity) {
            DynamicObject connectorRef = item.getDynamicObject("connector_ref");
            conectors.put(D.s(item.get("type")), Connector.get(D.l(connectorRef.getPkValue())));
        }
        return conectors;
    }

    /**
     * 不为空则重置当前数据
     */
    private void resetOutput() {
        CodeEdit codeOutput = getView().getControl("code_output");
        // code_output is cleared and refreshed whenever the text read back is not null.
        String text = D.s(codeOutput.getText());
        if (text != null) {
            codeOutput.setText("");
            getView().updateView("code_output");
        }
    }
}
