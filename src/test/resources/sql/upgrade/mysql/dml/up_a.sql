insert into up_a values (1);
