-- The example's table of notes (src_leaf.conf: class://, hb://, gejbhb://).
CREATE TABLE IF NOT EXISTS src_note (id SERIAL PRIMARY KEY, text VARCHAR(200) NOT NULL);
INSERT INTO src_note (text) SELECT 'First note' WHERE NOT EXISTS (SELECT 1 FROM src_note);
