select sha256_ from db_upgrade_record where sha256_ = ?
