insert into db_upgrade_record(sha256_, execute_time_, cause_) values (?, ?, ?)
