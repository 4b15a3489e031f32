-- The example's data and procedures for the plsql:// and cplsql:// sources (run after
-- stubs/oraclestub/xmp.sql). Idempotent:
--   psql -h 127.0.0.1 -U postgres test -f src/main/webapp/WEB-INF/db/schema.sql
CREATE SCHEMA IF NOT EXISTS dbdemo;

CREATE TABLE IF NOT EXISTS dbdemo.book (
  id integer PRIMARY KEY,
  title text NOT NULL,
  author text NOT NULL,
  year integer
);
INSERT INTO dbdemo.book VALUES
  (1, 'Don Quijote', 'Cervantes', 1605),
  (2, 'Novelas ejemplares', 'Cervantes', 1613),
  (3, 'La Celestina', 'Rojas', 1499),
  (4, 'Fortunata y Jacinta', 'Galdos', 1887),
  (5, 'Doña Perfecta', 'Pérez Galdós', 1876)
ON CONFLICT (id) DO NOTHING;

CREATE OR REPLACE FUNCTION dbdemo.books_xml(author text, id text[], client text) RETURNS xml LANGUAGE sql AS $$
  SELECT xmlelement(name "BOOKS", xmlattributes(books_xml.client AS "client"),
           (SELECT xmlagg(xmlelement(name "BOOK", xmlattributes(b.id AS "id", b.author AS "author", b.year AS "year"), b.title)
                          ORDER BY b.id)
              FROM dbdemo.book b
             WHERE (books_xml.author IS NULL OR b.author = books_xml.author)
               AND (books_xml.id IS NULL OR b.id::text = ANY (books_xml.id))));
$$;

-- plsql://: writes into the XMP buffer; the client address comes through XMP.AddEnv.
CREATE OR REPLACE FUNCTION dbdemo.books(author text DEFAULT NULL, id text[] DEFAULT NULL) RETURNS void LANGUAGE sql AS $$
  SELECT xmp.put(dbdemo.books_xml(books.author, books.id, xmp.getenv('REMOTE_ADDR'))::text);
$$;

-- The same with the prefix kept in the argument names.
CREATE OR REPLACE FUNCTION dbdemo.books_p(p_author text DEFAULT NULL, p_id text[] DEFAULT NULL) RETURNS void LANGUAGE sql AS $$
  SELECT dbdemo.books(p_author, p_id);
$$;

-- cplsql://: returns the XML as a CLOB.
CREATE OR REPLACE FUNCTION dbdemo.books_clob(author text DEFAULT NULL, id text[] DEFAULT NULL) RETURNS text LANGUAGE sql AS $$
  SELECT dbdemo.books_xml(books_clob.author, books_clob.id, NULL)::text;
$$;

-- cplsql:// with P_XML: the books whose ids the document lists as <ID> elements.
CREATE OR REPLACE FUNCTION dbdemo.books_by_xml(p_xml xml) RETURNS text LANGUAGE sql AS $$
  SELECT dbdemo.books_xml(NULL, xpath('//ID/text()', p_xml)::text[], NULL)::text;
$$;

CREATE OR REPLACE FUNCTION dbdemo.fail() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
  RAISE EXCEPTION 'dbdemo.fail: no books today';
END $$;

-- The readers of the dbsec application, loaded by its security model from plsql://.
CREATE TABLE IF NOT EXISTS dbdemo.reader (
  name text PRIMARY KEY,
  password_sha text NOT NULL
);
INSERT INTO dbdemo.reader VALUES ('reader', '24b55fe81e9e7b11798d3a4e4677dd48ffc81559')
ON CONFLICT (name) DO NOTHING;

CREATE OR REPLACE FUNCTION dbdemo.security(domain text DEFAULT 'BOOKS') RETURNS void LANGUAGE sql AS $$
  SELECT xmp.put(xmlelement(name "SECURITY_TABLE",
           (SELECT xmlagg(xmlelement(name "SECUREUSER", xmlattributes(r.name AS "NAME", r.password_sha AS "PASSWORD",
                                                                     30 AS "TIMEOUT", 'true' AS "MULTIPLEACCESSALLOWED")))
              FROM dbdemo.reader r),
           xmlelement(name "SECUREDOMAIN", xmlattributes(security.domain AS "NAME", 'true' AS "MULTIPLEACCESSALLOWED"),
             (SELECT xmlagg(xmlelement(name "GRANT", xmlattributes(r.name AS "USERNAME"),
                                       xmlelement(name "PERMISSION", xmlattributes('ALL' AS "ACTIONNAME"))))
                FROM dbdemo.reader r)))::text);
$$;
