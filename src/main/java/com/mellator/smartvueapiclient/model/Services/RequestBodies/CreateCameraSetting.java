/*
 * Request body sending one camera setting as a name and value pair.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class CreateCameraSetting {
    public String name;
    /**
     * The value is declared as Object, so it is serialized according to its runtime type.
     */
    public Object value;

    public CreateCameraSetting(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
