-- The X$Log package that PLSQLLogPipe calls ({call X$Log.Log(?,?)}, {call X$Log.Logln(?,?)},
-- {call X$Log.Logln(?,?,?)}), as PostgreSQL functions: PostgreSQL folds X$Log to the schema x$log.
-- Each call adds a row to x$log.entries. Run it again at will:
--   psql -h 127.0.0.1 -U postgres -d test -f src/main/webapp/WEB-INF/log/x_log.sql
CREATE SCHEMA IF NOT EXISTS x$log;

CREATE TABLE IF NOT EXISTS x$log.entries (
  id        serial PRIMARY KEY,
  logged    timestamp NOT NULL DEFAULT now(),
  log_level text,
  message   text,
  ends_line boolean NOT NULL,
  trace     text
);

CREATE OR REPLACE FUNCTION x$log.log(p_level text, p_message text) RETURNS void AS $$
  INSERT INTO x$log.entries (log_level, message, ends_line) VALUES (p_level, p_message, false)
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION x$log.logln(p_level text, p_message text) RETURNS void AS $$
  INSERT INTO x$log.entries (log_level, message, ends_line) VALUES (p_level, p_message, true)
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION x$log.logln(p_level text, p_message text, p_trace text) RETURNS void AS $$
  INSERT INTO x$log.entries (log_level, message, ends_line, trace) VALUES (p_level, p_message, true, p_trace)
$$ LANGUAGE sql;
