/*
 * Maps each resource type name to a topology object built for a given id. get turns a dotted type
 * such as "DataModel.Entity" into a constant name by replacing dots with underscores. Each
 * constant's getTopology then builds its class with the id and the dotted type. Data models, event
 * models, three of the data mappings, the data flow, two data weaver steps and flow triggers get
 * dedicated classes, and the remaining types use NormalTopology. buildName produces a readable
 * label for an id, reading the trigger entity for triggers and the resource and its type record
 * for everything else.
 */
package kd.isc.iscx.formplugin.res.topology;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum IscxTopologyEnum {
    /**
     * All five DataModel types share DataModelTopology, and only the type string passed in
     * differs.
     */
    DataModel_Entity {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataModelTopology(id, "DataModel.Entity");
        }
    },
    DataModel_Table {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataModelTopology(id, "DataModel.Table");
        }
    },
    DataModel_Query {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataModelTopology(id, "DataModel.Query");
        }
    },
    DataModel_Struct {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataModelTopology(id, "DataModel.Struct");
        }
    },
    DataModel_DataComb {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataModelTopology(id, "DataModel.DataComb");
        }
    },
    /**
     * The five EventModel types share EventModelTopology.
     */
    EventModel_Manual {
        @Override
        public IscxTopology getTopology(long id) {
            return new EventModelTopology(id, "EventModel.Manual");
        }
    },
    EventModel_API {
        @Override
        public IscxTopology getTopology(long id) {
            return new EventModelTopology(id, "EventModel.API");
        }
    },
    EventModel_MQ {
        @Override
        public IscxTopology getTopology(long id) {
            return new EventModelTopology(id, "EventModel.MQ");
        }
    },
    EventModel_Timer {
        @Override
        public IscxTopology getTopology(long id) {
            return new EventModelTopology(id, "EventModel.Timer");
        }
    },
    EventModel_BizEvent {
        @Override
        public IscxTopology getTopology(long id) {
            return new EventModelTopology(id, "EventModel.BizEvent");
        }
    },
    /**
     * The script function, every DataExtract type and every DataLoad type use NormalTopology.
     */
    Function_ScriptFunction {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "Function.ScriptFunction");
        }
    },
    DataExtract_DataQuery {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.DataQuery");
        }
    },
    DataExtract_DataRead {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.DataRead");
        }
    },
    DataExtract_RefDataRead {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.RefDataRead");
        }
    },
    DataExtract_ScriptQuery {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.ScriptQuery");
        }
    },
    DataExtract_EntriesRead {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.EntriesRead");
        }
    },
    DataExtract_ReferRead {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.ReferRead");
        }
    },
    DataExtract_ScriptRead {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataExtract.ScriptRead");
        }
    },
    DataLoad_TableAction {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.TableAction");
        }
    },
    DataLoad_ScriptBatchLoad {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.ScriptBatchLoad");
        }
    },
    DataLoad_XTableAction {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.XTableAction");
        }
    },
    DataLoad_EntityAction {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.EntityAction");
        }
    },
    DataLoad_ScriptLoad {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.ScriptLoad");
        }
    },
    DataLoad_WebAPI {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.WebAPI");
        }
    },
    DataLoad_NoticeSend {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataLoad.NoticeSend");
        }
    },
    /**
     * FieldMapping, GroupingAggr and ScriptMappingX use DataMappingTopology.
     */
    DataMapping_FieldMapping {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataMappingTopology(id, "DataMapping.FieldMapping");
        }
    },
    DataMapping_GroupingAggr {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataMappingTopology(id, "DataMapping.GroupingAggr");
        }
    },
    DataMapping_ScriptMappingX {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataMappingTopology(id, "DataMapping.ScriptMappingX");
        }
    },
    /**
     * ScriptMapping, unlike ScriptMappingX, uses NormalTopology.
     */
    DataMapping_ScriptMapping {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataMapping.ScriptMapping");
        }
    },
    /**
     * All six ValueConvert types use NormalTopology.
     */
    ValueConvert_ConstLookupTable {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "ValueConvert.ConstLookupTable");
        }
    },
    ValueConvert_SQLRule {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "ValueConvert.SQLRule");
        }
    },
    ValueConvert_ScriptRule {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "ValueConvert.ScriptRule");
        }
    },
    ValueConvert_CompositeRule {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "ValueConvert.CompositeRule");
        }
    },
    ValueConvert_JavaRule {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "ValueConvert.JavaRule");
        }
    },
    ValueConvert_AutoMappingRule {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "ValueConvert.AutoMappingRule");
        }
    },
    /**
     * Only the data flow itself uses DataWeaverTopology, which adds its triggers upstream and its
     * node resources downstream.
     */
    DataWeaver_DataFlow {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataWeaverTopology(id, "DataWeaver.DataFlow");
        }
    },
    /**
     * DataFilterX is built as DataCombInitTopology, the same class as DataCombInit, but keeps its
     * own type string.
     */
    DataWeaver_DataFilterX {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataCombInitTopology(id, "DataWeaver.DataFilterX");
        }
    },
    DataWeaver_DataCombInit {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataCombInitTopology(id, "DataWeaver.DataCombInit");
        }
    },
    /**
     * DataFilter, unlike DataFilterX, uses NormalTopology, and so does DataCompare.
     */
    DataWeaver_DataFilter {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataWeaver.DataFilter");
        }
    },
    DataWeaver_DataCompare {
        @Override
        public IscxTopology getTopology(long id) {
            return new NormalTopology(id, "DataWeaver.DataCompare");
        }
    },
    /**
     * The constant name has no dot, so get finds it unchanged, and its type string matches the
     * entity name that buildName loads for triggers.
     */
    iscx_data_flow_trigger {
        @Override
        public IscxTopology getTopology(long id) {
            return new DataFlowTriggerTopology(id, "iscx_data_flow_trigger");
        }
    };
    /**
     * Each constant builds a new object on every call, and nothing is cached here.
     */
    public abstract IscxTopology getTopology(long id);

    /**
     * For a trigger id the label is the localized "启动方案-%s" pattern filled with the trigger's
     * name. The type argument is only compared with the trigger name, so any other value, valid or
     * not, takes the resource path.
     */
    public static String buildName(long id, String type) {
        if ("iscx_data_flow_trigger".equals(type)) {
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
            return String.format(ResManager.loadKDString("启动方案-%s", "IscxTopologyEnum_1", "isc-iscx-platform-formplugin"),
                trigger.getString("name"));
        } else {
            // The id is read as an iscx_resource, and its type reference is loaded again as a full
            // record by primary key and entity name to read group and name. The three parts are
            // joined with '-', so group "G", type "T" and resource "R" give "G-T-R".
            DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
            DynamicObject d_type = res.getDynamicObject("type");
            DynamicObject dtype = BusinessDataServiceHelper.loadSingle(d_type.getPkValue(), d_type.getDataEntityType().getName());
            return dtype.getString("group") + '-' + dtype.getString("name") + '-' + res.getString("name");
        }
    }

    /**
     * Maps a dotted type name to its constant, for example "DataModel.Entity" to DataModel_Entity.
     * Matching is case-sensitive; a null type throws NullPointerException, and an unknown one
     * throws IllegalArgumentException.
     */
    public static IscxTopology get(String type, long id) {
        // For example, "DataWeaver.DataFlow" becomes DataWeaver_DataFlow, which returns a
        // DataWeaverTopology for the id with the type "DataWeaver.DataFlow".
        return IscxTopologyEnum.valueOf(type.replace('.', '_')).getTopology(id);
    }
}
