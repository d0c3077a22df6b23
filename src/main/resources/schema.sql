-- The tables of the jobs (H2). A field x of an entity is column fx, a reference field x is fx_id.
create table if not exists t_iscx_catalog (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  ftype varchar(30),
  fparent_id bigint default 0,
  flong_number varchar(500),
  fpriority int default 0
);
create table if not exists t_iscx_datax_stream (
  fid bigint primary key,
  fcreatetime timestamp,
  fstate varchar(10)
);
-- resources: entities iscx_resource and its runtime view iscx_resource_rtm
create table if not exists t_iscx_res_main (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  ftype_id varchar(60),
  fscope_id bigint default 0,
  fcatalog_id bigint default 0,
  fextends_id bigint default 0,
  finput_data_model_id bigint default 0,
  foutput_data_model_id bigint default 0,
  fdetails clob,
  fdetails_tag clob,
  fextensions_tag clob
);
-- resource types: the primary key is the type number; feditor names the form that edits one
create table if not exists t_iscx_res_type (
  fid varchar(60) primary key,
  fnumber varchar(60),
  fname varchar(100),
  fgroup varchar(100),
  feditor varchar(100)
);
create table if not exists t_iscx_data_flow_trigger (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fdata_flow_id bigint default 0,
  fevent_model_id bigint default 0
);
create table if not exists t_iscx_system (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200)
);
create table if not exists t_iscx_connector (
  fid bigint primary key,
  fnumber varchar(100),
  fname varchar(200),
  fsystem_id bigint default 0,
  furl varchar(500),
  fuser varchar(100),
  fpassword varchar(100)
);
merge into t_iscx_res_type key (fid) values
  ('DataModel.Entity', 'DataModel.Entity', '实体', '数据模型', 'iscx_res_dm_entity'),
  ('DataModel.Table', 'DataModel.Table', '数据表', '数据模型', 'iscx_res_dm_table'),
  ('DataModel.Query', 'DataModel.Query', '视图', '数据模型', 'iscx_res_dm_query'),
  ('DataModel.Struct', 'DataModel.Struct', '结构', '数据模型', 'iscx_res_dm_struct'),
  ('DataModel.DataComb', 'DataModel.DataComb', '数据组合', '数据模型', 'iscx_res_dm_datacomb'),
  ('EventModel.Manual', 'EventModel.Manual', '手工事件', '事件模型', 'iscx_res_em_manual'),
  ('EventModel.API', 'EventModel.API', 'API事件', '事件模型', 'iscx_res_em_api'),
  ('EventModel.MQ', 'EventModel.MQ', '消息事件', '事件模型', 'iscx_res_em_mq'),
  ('EventModel.Timer', 'EventModel.Timer', '定时事件', '事件模型', 'iscx_res_em_timer'),
  ('EventModel.BizEvent', 'EventModel.BizEvent', '业务事件', '事件模型', 'iscx_res_em_bizevent'),
  ('Function.ScriptFunction', 'Function.ScriptFunction', '脚本函数', '函数', 'iscx_res_fn_script'),
  ('DataExtract.DataQuery', 'DataExtract.DataQuery', '数据查询', '数据提取', 'iscx_res_dp_query'),
  ('DataExtract.DataRead', 'DataExtract.DataRead', '数据读取', '数据提取', 'iscx_res_dp_read'),
  ('DataExtract.RefDataRead', 'DataExtract.RefDataRead', '引用数据读取', '数据提取', 'iscx_res_dp_refread'),
  ('DataExtract.ScriptQuery', 'DataExtract.ScriptQuery', '脚本查询', '数据提取', 'iscx_res_dp_scriptquery'),
  ('DataExtract.EntriesRead', 'DataExtract.EntriesRead', '分录读取', '数据提取', 'iscx_res_dp_entries'),
  ('DataExtract.ReferRead', 'DataExtract.ReferRead', '引用读取', '数据提取', 'iscx_res_dp_refer'),
  ('DataExtract.ScriptRead', 'DataExtract.ScriptRead', '脚本读取', '数据提取', 'iscx_res_dp_scriptread'),
  ('DataLoad.TableAction', 'DataLoad.TableAction', '数据表装载', '数据装载', 'iscx_res_ds_table'),
  ('DataLoad.ScriptBatchLoad', 'DataLoad.ScriptBatchLoad', '脚本批量装载', '数据装载', 'iscx_res_ds_scriptbatch'),
  ('DataLoad.XTableAction', 'DataLoad.XTableAction', '主从表装载', '数据装载', 'iscx_res_ds_xtable'),
  ('DataLoad.EntityAction', 'DataLoad.EntityAction', '实体装载', '数据装载', 'iscx_res_ds_entity'),
  ('DataLoad.ScriptLoad', 'DataLoad.ScriptLoad', '脚本装载', '数据装载', 'iscx_res_ds_script'),
  ('DataLoad.WebAPI', 'DataLoad.WebAPI', 'WebAPI装载', '数据装载', 'iscx_res_ds_webapi'),
  ('DataLoad.NoticeSend', 'DataLoad.NoticeSend', '通知发送', '数据装载', 'iscx_res_ds_notice'),
  ('DataMapping.FieldMapping', 'DataMapping.FieldMapping', '字段映射', '数据映射', 'iscx_res_fm_field'),
  ('DataMapping.GroupingAggr', 'DataMapping.GroupingAggr', '分组聚合', '数据映射', 'iscx_res_fm_grouping'),
  ('DataMapping.ScriptMappingX', 'DataMapping.ScriptMappingX', '脚本映射X', '数据映射', 'iscx_res_fm_scriptx'),
  ('DataMapping.ScriptMapping', 'DataMapping.ScriptMapping', '脚本映射', '数据映射', 'iscx_res_fm_script'),
  ('ValueConvert.ConstLookupTable', 'ValueConvert.ConstLookupTable', '常量对照表', '值转换', 'iscx_res_vc_const'),
  ('ValueConvert.SQLRule', 'ValueConvert.SQLRule', 'SQL规则', '值转换', 'iscx_res_vc_sql'),
  ('ValueConvert.ScriptRule', 'ValueConvert.ScriptRule', '脚本规则', '值转换', 'iscx_res_vc_script'),
  ('ValueConvert.CompositeRule', 'ValueConvert.CompositeRule', '组合规则', '值转换', 'iscx_res_vc_composite'),
  ('ValueConvert.JavaRule', 'ValueConvert.JavaRule', 'Java规则', '值转换', 'iscx_res_vc_java'),
  ('ValueConvert.AutoMappingRule', 'ValueConvert.AutoMappingRule', '自动对照规则', '值转换', 'iscx_res_vc_auto'),
  ('DataWeaver.DataFlow', 'DataWeaver.DataFlow', '数据流', '数据编织', 'iscx_res_df_flow_diagram'),
  ('DataWeaver.DataFilterX', 'DataWeaver.DataFilterX', '数据过滤X', '数据编织', 'iscx_res_dw_filterx'),
  ('DataWeaver.DataCombInit', 'DataWeaver.DataCombInit', '数据组合初始化', '数据编织', 'iscx_res_dw_combinit'),
  ('DataWeaver.DataFilter', 'DataWeaver.DataFilter', '数据过滤', '数据编织', 'iscx_res_dw_filter'),
  ('DataWeaver.DataCompare', 'DataWeaver.DataCompare', '数据比较', '数据编织', 'iscx_res_dw_compare');
