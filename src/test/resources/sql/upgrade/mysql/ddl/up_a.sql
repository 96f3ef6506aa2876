create table up_a (id int primary key);
