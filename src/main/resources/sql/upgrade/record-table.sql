create table db_upgrade_record (
    sha256_ varchar(64),
    execute_time_ datetime,
    cause_ text
);
