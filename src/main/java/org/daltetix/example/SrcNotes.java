/*
 * Both list methods follow one path. They read "text" and "limit", then create a NOTES node and an
 * ERRORS node. A helper supplies a JDBC connection or a Hibernate session and runs the action,
 * which fills the two nodes. Finally ERRORS is appended to NOTES, and the XML text of NOTES is
 * returned.
 */
package org.daltetix.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.daltetix.util.AbstractManagementSBear;
import org.daltetix.util.ConnectionManagementHelper;
import org.daltetix.xml.DefaultXMLSource;
import org.daltetix.xml.XMLNode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The example's notes (table src_note): with the parameter "text" a note is added first, then
 * the notes are listed, at most "limit" of them. list(Map) works on the pool SRC_POOL
 * (class:// with the prefix *), list(Map,SessionFactory) through Hibernate (hb://, gejbhb://).
 */
public class SrcNotes {

    public String list(Map params) {
        final String text=(String)params.get("text");
        // The limit is parsed before any database work, so a non-numeric limit throws
        // NumberFormatException out of list, and no note is inserted.
        final int limit=limit(params);
        XMLNode notes=new XMLNode("NOTES");
        XMLNode errors=new XMLNode("ERRORS");
        // The helper receives both nodes and hands them to perform as notesXML and errorsXML.
        ConnectionManagementHelper.executeAction(params,"SRC_POOL",new ConnectionManagementHelper.SQLAction() {
            @Override
            public void perform(Map applicationMap,Connection theConnection,XMLNode notesXML,XMLNode errorsXML) {
                try {
                    // The insert runs before the select, so the new note is listed only if it
                    // falls within the limit. With limit 2 and three earlier notes, the ascending
                    // id order leaves it out.
                    if (text!=null) {
                        try (PreparedStatement insert=theConnection.prepareStatement("INSERT INTO src_note (text) VALUES (?)")) {
                            insert.setString(1,text);
                            insert.executeUpdate();
                        }
                    }
                    try (PreparedStatement select=theConnection.prepareStatement("SELECT id, text FROM src_note ORDER BY id LIMIT ?")) {
                        select.setInt(1,limit);
                        ResultSet rs=select.executeQuery();
                        while (rs.next())
                            notesXML.addElement(note(rs.getInt(1),rs.getString(2)));
                    }
                } catch (SQLException e) {
                    // SQL errors become an error node in ERRORS instead of being thrown; notes
                    // already added stay in the result.
                    errorsXML.addElement(DefaultXMLSource.getErrorXMLNode("Error reading the notes",e));
                }
            }
        },notes,errors);
        // ERRORS is appended whether or not it has entries, so each result has an ERRORS child.
        notes.addElement(errors);
        return notes.toString();
    }

    public String list(Map params,SessionFactory factory) {
        final String text=(String)params.get("text");
        final int limit=limit(params);
        XMLNode notes=new XMLNode("NOTES");
        XMLNode errors=new XMLNode("ERRORS");
        AbstractManagementSBear.executeAction(params,factory,new AbstractManagementSBear.HBAction() {
            @Override
            public void perform(Map paramMap,Session theSession,XMLNode notesXML,XMLNode errorsXML) {
                if (text!=null) {
                    SrcNote note=new SrcNote();
                    note.setText(text);
                    theSession.save(note);
                }
                // setMaxResults does the work of the SQL LIMIT, and the id order matches the JDBC
                // variant.
                for (SrcNote note:theSession.createQuery("from SrcNote order by id",SrcNote.class)
                        .setMaxResults(limit).list())
                    notesXML.addElement(note(note.getId(),note.getText()));
            }
        },notes,errors);
        notes.addElement(errors);
        return notes.toString();
    }

    private static int limit(Map params) {
        String limit=(String)params.get("limit");
        // Without the parameter, every note is listed; "5" gives at most five.
        return (limit==null)?Integer.MAX_VALUE:Integer.parseInt(limit);
    }

    private static XMLNode note(int id,String text) {
        // The id becomes the Id attribute and the text becomes the element content.
        return new XMLNode("NOTE").addAttribute("Id",id).setContent(text);
    }
}
