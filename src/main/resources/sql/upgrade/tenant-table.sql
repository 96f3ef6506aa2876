create table ibps_saas_tenant (
    schema_ text,
    approve_status_ varchar(32),
    schema_status_ varchar(32)
);
