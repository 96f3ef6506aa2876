create table up_broken (id int,,);
