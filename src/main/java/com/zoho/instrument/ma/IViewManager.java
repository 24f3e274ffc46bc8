/*
 * Declares create, update, delete, lookup by name and dashboard, and saveAs for views, tagged VM1
 * to VM5.
 */
package com.zoho.instrument.ma;

public interface IViewManager {

    @MethodAnnotation(id="VM1")
    void createView(View view);

    @MethodAnnotation(id="VM2")
    void updateView(View view);

    @MethodAnnotation(id="VM3")
    void deleteView(View view);
    
    @MethodAnnotation(id="VM4")
    View getView(String viewName, ViewConfigMeta.DashBoard dash);

    @MethodAnnotation(id="VM5")
    void saveAs(String string, View view);
    
}
