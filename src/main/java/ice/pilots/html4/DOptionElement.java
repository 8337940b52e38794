/*
 * Models an OPTION element whose current selection is a field, seeded from the default when the
 * element is initialized and then changed mostly through its SELECT. The element finds that SELECT
 * by walking up its ancestors. A selection request is passed to the select's selectOption, which
 * can clear the other options and then writes the state back through setSelectedState. Without a
 * select, the field is set directly. Attribute changes are forwarded to the select so its painter
 * can react, and the dynamic member hooks map eight script names to these accessors by their
 * 1-based position in MEMBERS.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * OPTION element. The selected attribute is the default state; the
 * current state is kept apart from it.
 */
public class DOptionElement extends DElement implements HTMLOptionElement {

    /**
     * Current selection, kept apart from the default, which is held as an attribute. The select's
     * reset copies the default back into this field.
     */
    private boolean selected;

    protected DOptionElement(DDocument doc, int type) {
        super(doc, type);
    }

    void initialize(int[] ids, String[] values, int count) {
        super.initialize(ids, values, count);
        // Runs after the attributes are stored, so the default read from them seeds the current
        // state.
        selected = getDefaultSelected();
    }

    /**
     * The SELECT this option belongs to (its parent, or the parent of its
     * OPTGROUP), null if none.
     */
    DSelectElement getSelect() {
        // Walks every ancestor rather than only the parent, so an option inside an OPTGROUP still
        // finds its select. The nearest select wins.
        for (DNode n = parent; n != null; n = n.parent) {
            if (n instanceof DSelectElement) {
                return (DSelectElement)n;
            }
        }
        return null;
    }

    public HTMLFormElement getForm() {
        DSelectElement select = getSelect();
        return (select != null) ? select.getForm() : null;
    }

    public boolean getDefaultSelected() {
        // The flag is the presence of the attribute, whatever its value, so an empty value still
        // counts as selected.
        return getAttribute(98) != null;
    }

    public void setDefaultSelected(boolean v) {
        setAttribute(98, v ? "selected" : null);
    }

    public String getText() {
        // Leading and trailing white space is dropped; an option written as " Red " gives "Red".
        return getInnerText().trim();
    }

    public String getTextOrEmptyString() {
        String text = getText();
        return (text != null) ? text : "";
    }

    /**
     * Replaces the content of the option with the text.
     */
    public void setOptionText(String text) {
        setInnerText(text);
    }

    public int getIndex() {
        DSelectElement select = getSelect();
        // Counts options in the select's walk order, OPTGROUP children included, until this one is
        // reached. For example, the third option gives 2.
        int index = 0;
        if (select != null) {
            for (DOptionElement o = select.firstDOption(); o != null; o = select.nextDOption(o)) {
                if (o == this) {
                    return index;
                }
                index++;
            }
        }
        // Reached when there is no select, or when the walk does not meet this option.
        return -1;
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean v) {
        setAttribute(38, v ? "disabled" : null);
    }

    public String getLabel() {
        return getAttribute(52);
    }

    public void setLabel(String v) {
        setAttribute(52, v);
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Selects or deselects the option; selecting it in a single select
     * deselects the others.
     */
    public void setSelected(boolean v) {
        // With a select, the select decides the outcome: selecting in a single select clears every
        // other option, and its painter is told. Without a select, only this field changes.
        DSelectElement select = getSelect();
        if (select != null) {
            select.selectOption(this, v);
        } else {
            selected = v;
        }
    }

    /**
     * Lets the select change the state without going back through setSelected, which would call
     * selectOption again.
     */
    void setSelectedState(boolean v) {
        selected = v;
    }

    /**
     * The value attribute, or the text if there is none.
     */
    public String getValue() {
        String value = getAttribute(114);
        // For example, <option> Blue </option> with no value attribute gives "Blue", the trimmed
        // text.
        return (value != null) ? value : getText();
    }

    public void setValue(String v) {
        setAttribute(114, v);
    }

    protected void onDAttrValueChange(DAttr a) {
        super.onDAttrValueChange(a);
        // Runs after super, so the change is already applied when the select passes it on to its
        // painter.
        DSelectElement select = getSelect();
        if (select != null) {
            select.onOptionAttrChange(this, a);
        }
    }

//{{{ DynamicObject

    public Object getDynamicValue(String name, DynEnv env) {
        // memberId gives 1 to 8 by position in MEMBERS and 0 for unknown names, which fall through
        // to the superclass.
        switch (memberId(name)) {
            case 1: return env.wrapBoolean(getDefaultSelected());
            case 2: return env.wrapBoolean(getSelected());
            case 3: return getText();
            case 4: return getValue();
            case 5: return env.wrapInt(getIndex());
            case 6: return getForm();
            case 7: return env.wrapBoolean(getDisabled());
            case 8: return getLabel();
        }
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        switch (memberId(name)) {
            case 1: setDefaultSelected(env.toBoolean(value)); return SETD_OK;
            case 2: setSelected(env.toBoolean(value)); return SETD_OK;
            case 3: setOptionText(env.toStr(value)); return SETD_OK;
            case 4: setValue(env.toStr(value)); return SETD_OK;
            // index and form are read-only: writes are accepted and ignored.
            case 5: case 6: return SETD_IGNORE;
            case 7: setDisabled(env.toBoolean(value)); return SETD_OK;
            case 8: setLabel(env.toStr(value)); return SETD_OK;
        }
        return super.setDynamicValue(name, value, env);
    }

    private static final String[] MEMBERS = {
        "defaultSelected", "selected", "text", "value", "index", "form", "disabled", "label"
    };

    /**
     * Linear search with an exact, case-sensitive match. Ids start at 1, so 0 can mean not found.
     */
    private static int memberId(String name) {
        for (int i = 0; i < MEMBERS.length; i++) {
            if (MEMBERS[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }

//}}}
}
