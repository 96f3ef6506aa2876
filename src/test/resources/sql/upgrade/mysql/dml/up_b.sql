insert into up_b values (2);
