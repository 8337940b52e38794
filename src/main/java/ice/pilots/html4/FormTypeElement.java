package ice.pilots.html4;

import ice.storm.DynamicObject;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

abstract class FormTypeElement extends DElement {

    /**
     * When set, the enclosing FORM is never searched.
     */
    protected DFormElement hackForm;//form set explicitly, takes precedence
    //over the enclosing form

    protected FormTypeElement(DDocument doc,int elementType){
        super(doc, elementType);
    }

    /**
    * Provide appropriate behavior when either the inherited name
    * is null or DynamicObject.NOT_FOUND: an empty string is returned
    * instead.
    */

    protected Object script_getName(){
        Object result = super.script_getName();
        // Scripts see an empty string instead of null or NOT_FOUND.
        if(result == null || result == DynamicObject.NOT_FOUND){
            result = ""; // provide default value, just in case
        }
        return result;
    }

    /**
     * @return true, a control takes part in form processing by default.
     */
    boolean isSubmittable(){
        return true;
    }

    void setHackForm(DFormElement form){
        hackForm = form;
    }

    /**
     * @return the corresponding <code>DFormElement</code> instance
     */
    public final HTMLFormElement getForm(){
        return getDForm();
    }


    /**
     * Refer to the DFormElement instance
     * @return the form this control belongs to, or null if none was found
     */
    public DFormElement getDForm(){
        DFormElement form = hackForm;
        if(form == null){
            // The walk starts at this node itself, not its parent.
            DNode parent = this;
            while(parent != null){
                if(parent.nameId == 32
                       && (parent instanceof DFormElement)
                ){
                    form = (DFormElement)parent;
                    break;
                }
                parent = parent.parent;
            }
        }
        // Fallback: each ancestor in turn is searched for FORM descendants, and the last one under
        // the nearest ancestor that has any is used, for example a form closed just before the
        // control in the same body.
        if(form == null){
            /**
             * <p>There was no enclosing FORM element, so a FORM is
             * searched for within the ancestors of this element.</p>
             */
            DNode parent = this.parent;
            while(parent != null){
                if(parent instanceof DElement){
                    NodeList formList = ((DElement)parent)
                        .getElementsByTagName("form");
                    if(formList.getLength() > 0){
                        //take the last form in document order
                        form=(DFormElement)formList
                            .item(formList.getLength()-1);
                        //now tally this control in the found form
                        form.registerControl(this);
                        break;
                    }
                }
                parent = parent.parent;
            }
        }
        return form;
    }

    abstract void appendFormData(FormSubmitData data);

}
