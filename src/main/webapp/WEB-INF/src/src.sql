-- The example's table of notes (src_leaf.conf: class://, hb://, gejbhb://, eplsql://).
CREATE TABLE IF NOT EXISTS src_note (id SERIAL PRIMARY KEY, text VARCHAR(200) NOT NULL);
INSERT INTO src_note (text) SELECT 'First note' WHERE NOT EXISTS (SELECT 1 FROM src_note);

-- eplsql://: the notes as XML in the XMP buffer (after stubs/oraclestub/xmp.sql).
CREATE OR REPLACE FUNCTION src_notes() RETURNS void LANGUAGE sql AS $$
  SELECT xmp.put(xmlelement(name "NOTES",
           (SELECT xmlagg(xmlelement(name "NOTE", xmlattributes(n.id AS "Id"), n.text) ORDER BY n.id)
              FROM src_note n))::text);
$$;
