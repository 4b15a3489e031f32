/*
 * Maps one row of src_note; SrcNotes saves new instances and reads them back ordered by id.
 */
package org.daltetix.example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A note of the example's table src_note (WEB-INF/src/src.sql), mapped for Hibernate.
 */
@Entity
@Table(name="src_note")
public class SrcNote {

    /**
     * Left null until the note is saved; the database assigns it through an identity column, so no
     * setter is needed.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    private Integer id;

    private String text;

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text=text;
    }
}
