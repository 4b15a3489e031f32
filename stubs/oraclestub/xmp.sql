-- STAND-IN for the Oracle side of the PL/SQL sources, on PostgreSQL (see OracleStubDriver.java):
-- the XMP package (per-session output buffer, AddEnv/GETENV, GET, the d_parameter table type),
-- DBMS_SESSION.reset_package, and the dictionary views that StoredCall reads to find table-typed
-- arguments. Idempotent: psql -h 127.0.0.1 -U postgres test -f stubs/oraclestub/xmp.sql
CREATE SCHEMA IF NOT EXISTS xmp;
CREATE SCHEMA IF NOT EXISTS dbms_session;

DO $$ BEGIN
  CREATE DOMAIN xmp.d_parameter AS text[];
EXCEPTION WHEN duplicate_object THEN NULL; END $$;

-- The buffer and the environment live in session settings, so each connection has its own.
CREATE OR REPLACE FUNCTION xmp.put(chunk text) RETURNS void LANGUAGE sql AS $$
  SELECT set_config('xmp.buffer', coalesce(current_setting('xmp.buffer', true), '') || coalesce(chunk, ''), false);
$$;

CREATE OR REPLACE FUNCTION xmp.get() RETURNS text LANGUAGE plpgsql AS $$
DECLARE
  buffered text := coalesce(current_setting('xmp.buffer', true), '');
BEGIN
  IF buffered = '' THEN
    RETURN NULL;
  END IF;
  PERFORM set_config('xmp.buffer', substr(buffered, 4001), false);
  RETURN substr(buffered, 1, 4000);
END $$;

CREATE OR REPLACE FUNCTION xmp.addenv(name text, value text) RETURNS void LANGUAGE sql AS $$
  SELECT set_config('xmp.env', (coalesce(nullif(current_setting('xmp.env', true), ''), '{}')::jsonb
                                || jsonb_build_object(name, value))::text, false);
$$;

CREATE OR REPLACE FUNCTION xmp.getenv(name text) RETURNS text LANGUAGE sql AS $$
  SELECT coalesce(nullif(current_setting('xmp.env', true), ''), '{}')::jsonb ->> name;
$$;

CREATE OR REPLACE FUNCTION dbms_session.reset_package() RETURNS void LANGUAGE sql AS $$
  SELECT set_config('xmp.buffer', '', false);
  SELECT set_config('xmp.env', '', false);
$$;

-- Array parameters read as 'PL/SQL TABLE'; one's own functions need no synonym.
CREATE OR REPLACE VIEW public.user_arguments AS
  SELECT upper(r.routine_schema::text) AS package_name, upper(r.routine_name::text) AS object_name,
         upper(p.parameter_name::text) AS argument_name,
         CASE WHEN p.data_type = 'ARRAY' THEN 'PL/SQL TABLE' ELSE upper(p.data_type::text) END AS data_type,
         upper(r.routine_schema::text) AS owner
    FROM information_schema.parameters p
    JOIN information_schema.routines r ON r.specific_schema = p.specific_schema AND r.specific_name = p.specific_name
   WHERE r.routine_schema NOT IN ('pg_catalog', 'information_schema');
CREATE OR REPLACE VIEW public.all_arguments AS SELECT * FROM public.user_arguments;
CREATE OR REPLACE VIEW public.user_synonyms AS
  SELECT NULL::text AS synonym_name, NULL::text AS table_owner, NULL::text AS table_name WHERE false;
