-- Made-up content for trying the Redshift stand-in: psql -h 127.0.0.1 -U postgres -d <db> -f demo.sql
CREATE SCHEMA sales;
CREATE TABLE sales.customer (id integer PRIMARY KEY, name varchar(100) NOT NULL, city varchar(50));
CREATE TABLE sales.orders (id integer PRIMARY KEY, customer_id integer NOT NULL REFERENCES sales.customer (id),
    amount numeric(10, 2), ordered_on date);
CREATE VIEW sales.v_customer_orders AS
    SELECT c.id, c.name, o.amount, o.ordered_on FROM sales.customer c JOIN sales.orders o ON o.customer_id = c.id;
CREATE PROCEDURE sales.p_add_order(p_id integer, p_customer integer, p_amount numeric) LANGUAGE SQL AS $$
    INSERT INTO sales.orders (id, customer_id, amount, ordered_on) VALUES (p_id, p_customer, p_amount, current_date);
$$;
INSERT INTO sales.customer VALUES (1, 'Ada Byrne', 'Leeds'), (2, 'Tomas Vik', 'Oslo');
INSERT INTO sales.orders VALUES (10, 1, 25.50, '2024-03-01'), (11, 1, 12.00, '2024-03-04'), (12, 2, 40.00, '2024-03-05');
