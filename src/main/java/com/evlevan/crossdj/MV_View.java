/*
 * A contract for views that expose named float parameters and report changes to listeners
 * registered for a parameter name.
 */
package com.evlevan.crossdj;

public interface MV_View {

    public interface Listener
    {
        public void parameterChanged(MV_View view, String parameterName, float newParameterValue);
    }
    public boolean addListener(MV_View.Listener listener, String parameterName);
    public boolean removeListener();
    public float getParameter(String parameterName);

}
