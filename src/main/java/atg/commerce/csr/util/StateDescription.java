/*
 * Looks up a human-readable description for a state name and renders it through open parameters.
 * service first picks an ObjectStates: the request's objectStates parameter if present, otherwise
 * the configured component. If there is no ObjectStates, or the state parameter is empty, it
 * renders 'unset'. Otherwise it stores the plain or user-resourced description in a request
 * parameter named by elementName, then renders 'output'. Any exception during that lookup or
 * rendering is logged, and 'error' is rendered instead.
 */
package atg.commerce.csr.util;

import atg.commerce.states.ObjectStates;
import atg.core.util.StringUtils;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;

import javax.servlet.ServletException;

public class StateDescription 
  extends DynamoServlet
{
  /** 
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //application/DCS-CSR/version/11.2/src/classes/atg/commerce/csr/util/StateDescription.java#3 $$Change: 1174351 $";

  //-------------------------------------
  // constants
  //-------------------------------------

  /**
   * xml attribute that specifies name of state.
   */
  public final static ParameterName STATE = 
    ParameterName.getParameterName("state");
  
  /**
   * xml attribute allows ObjectState to be passed to the servet 
   * at service time.
   */
  public final static ParameterName OBJECT_STATES = 
    ParameterName.getParameterName("objectStates");
  
  /**
   * xml attribute that specifies name of text area.
   */
  public final static ParameterName ELEMENT_NAME = 
    ParameterName.getParameterName("elementName");

  
  /**
   * Output parameter
   */
  public final static ParameterName OUTPUT =
    ParameterName.getParameterName("output");
  
  /**
   * Produced when ObjectState component is null or no state is given.
   */
  public final static ParameterName UNSET =
    ParameterName.getParameterName("unset");
  
  /**
   * Error oparam
   */
  public final static ParameterName ERROR =
    ParameterName.getParameterName("error");
  
  /*
   * ObjectStates component.
   */
  ObjectStates mObjectStates;
  /**
   * Fallback used whenever the request supplies no usable objectStates parameter; if this is also
   * null, service renders 'unset'.
   */
  public void setObjectStates(ObjectStates pObjectStates){    
    mObjectStates = pObjectStates;
  }
  public ObjectStates getObjectStates(){
    return mObjectStates;
  }
  
  /*
   * True to use the user-resourced state descriptions.
   */
  boolean mUseResourcedStateDescriptions;
  /**
   * Chooses between getStateDescriptionAsUserResource and getStateDescription for every request
   * this bean serves.
   */
  public void setUseResourcedStateDescriptions(boolean pUseResourcedStateDescriptions){
    mUseResourcedStateDescriptions = pUseResourcedStateDescriptions;
  }
  public boolean isUseResourcedStateDescriptions(){
    return mUseResourcedStateDescriptions;
  }

  /* 
   * Where you you want the description text to be placed.
   * Default is the 'elementValue' variable.
   */
  private String determineElementValue(DynamoHttpServletRequest pReq,
                                       DynamoHttpServletResponse pRes) 
    throws ServletException, IOException {
    // Reads elementName as an object and casts it; because service calls this inside its try
    // block, a non-String value ends in the 'error' open parameter.
    String elementValue = (String) pReq.getObjectParameter(ELEMENT_NAME);
    // A missing or empty name falls back to the fixed parameter name 'elementValue'.
    if (StringUtils.isEmpty(elementValue)) {
      if (isLoggingDebug()) {
        logDebug("elementValue is elementValue");
      }            
      return "elementValue";
    }
    
    if (isLoggingDebug()) {
      logDebug("elementValue is " + elementValue);
    }
    return elementValue;
  }
  
  /**
   * The objectStates parameter is used only when it is an ObjectStates instance; a missing value
   * or one of any other type falls back to the configured component, which may itself be null.
   */
  private ObjectStates resolveObjectStates(DynamoHttpServletRequest pReq,
                                           DynamoHttpServletResponse pRes) 
    throws ServletException, IOException {
    
    // check it in request level property

    Object reqParameter = pReq.getObjectParameter(OBJECT_STATES);
    
    if (reqParameter == null) {
      if (isLoggingDebug()) {
        logDebug("objectStates is null");
      }      
      return getObjectStates();
    }
    
    if (!(reqParameter instanceof ObjectStates)) {
      if (isLoggingDebug()) {
        logDebug("objectStates is not instance of ObjectStates");
      }      
      return getObjectStates();
    }
    
    if (isLoggingDebug()) {
      logDebug("using ObjectStates from request");
    }      
    return (ObjectStates) reqParameter;
  }
  
  public void service(
    DynamoHttpServletRequest pReq, DynamoHttpServletResponse pRes)
    throws ServletException, IOException
  {
   
    /* 
     * Use the ObjectStates passed in the OBJECT_STATES attribute,
     * falling back to the configured ObjectStates component.
     */
    ObjectStates objectStates = resolveObjectStates(pReq, pRes); 
    
    // Checked before the state, so a missing ObjectStates renders 'unset' even when a state is
    // given.
    if (objectStates == null) {
      if (isLoggingDebug()) {
        logDebug("objectStates not set");
      }            
      pReq.serviceParameter(UNSET, pReq, pRes);
      return;
    }    
    
    String state = pReq.getParameter(STATE);
    // An empty state string is treated the same as an absent one.
    if (StringUtils.isEmpty(state)) {
      if (isLoggingDebug()) {
        logDebug("state not set");
      }            
      pReq.serviceParameter(UNSET, pReq, pRes);
      return;
    }    
    
    if (isLoggingDebug()) {
      logDebug("state='" + state + "'");
    }            
        
    try {
      
      // Example: with elementName 'desc' and this flag true, the output parameter sees 'desc'
      // holding the user-resource description of the given state.
      if(isUseResourcedStateDescriptions()) {
        pReq.setParameter(
          determineElementValue(pReq, pRes), 
          objectStates.getStateDescriptionAsUserResource(state));
      }
      else {
        pReq.setParameter(
          determineElementValue(pReq, pRes), 
          objectStates.getStateDescription(state));
      }
      
      // Rendering 'output' sits inside the try, so an exception thrown while rendering it also
      // ends in 'error'.
      pReq.serviceParameter(OUTPUT, pReq, pRes);
      
    }
    catch(Exception e) {
      
      // The exception is logged only when error logging is on, but 'error' is rendered either way.
      if (isLoggingError()) {
        logError(e);
      }
      
      pReq.serviceParameter(ERROR, pReq, pRes);
    }
  }
}
