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
