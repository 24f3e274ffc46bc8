/*
 * Declares operations on fields and on their values: getting, adding, updating and deleting fields
 * singly or as sets, and setting or deleting values by field name. Each method carries a
 * MethodAnnotation with its own id, FM1 to FM17.
 */
package com.zoho.instrument.ma;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Field Manager interface defines the ways to create and manage Fields and
 * Field Values.
 *
 */
public interface IFieldManager {
    
    @MethodAnnotation(id="FM1")
    Set<Field> getFields();
    
    @MethodAnnotation(id="FM2")
    void addFields(Set<Field> fields);
    
    @MethodAnnotation(id="FM3")
    void addField(Field field);

    @MethodAnnotation(id="FM4")
    void updateFields (Set<Field> fields);
    
    @MethodAnnotation(id="FM5")
    void updateField(Field field);

    @MethodAnnotation(id="FM6")
    void deleteFields (Set<Field> fields);
    
    @MethodAnnotation(id="FM7")
    void deleteField(Field fields);
   
    /**
     * FM8 to FM13 each take one field name, one long identifier and a plain long, double, String,
     * boolean, Date or List value; FM14 takes a FieldValue instead.
     */
    @MethodAnnotation(id="FM8")
    void setData(String fieldName, long identifier, long value);
    
    @MethodAnnotation(id="FM9")
    void setData(String fieldName, long identifier, double value);
    
    @MethodAnnotation(id="FM10")
    void setData(String fieldName, long identifier, String value);
    
    @MethodAnnotation(id="FM11")
    void setData(String fieldName, long identifier, boolean value);
    
    @MethodAnnotation(id="FM12")
    void setData(String fieldName, long identifier, Date value);
    
    @MethodAnnotation(id="FM13")
    void setData(String fieldName, long identifier, List value);

    @MethodAnnotation(id="FM14")
    void setData(String fieldName, long identifier,FieldValue value);
    
    /**
     * Sets many values under one field name at once, keyed by identifier.
     */
    @MethodAnnotation(id="FM15")
    void setData(String fieldName, Map<Long, FieldValue> value);
    
    /**
     * Deletion works on FieldValue objects, either a list or a single one.
     */
    @MethodAnnotation(id="FM16")
    void deleteFieldValue(String fieldName,  List<FieldValue> value);
    
    @MethodAnnotation(id="FM17")
    void deleteFieldValue(String fieldName, FieldValue value);
    
}
