create table up_b (id int);
