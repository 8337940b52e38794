/*
 * Models a SELECT whose options are found on each call by a pre-order walk of its subtree, so no
 * option list is cached and indexes are recomputed every time. Selection state lives in each
 * option, and the select changes it through setSelectedState. Script-driven changes
 * (setSelectedIndex, selectOption, reset, add, remove) then notify the painter. A user choice made
 * in the view instead fires a change event. The painter is looked up through the document's pilot
 * object pool on each notification. Script access maps property names to positive ids and method
 * names to negative ids.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.DOMException;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * SELECT element. Its options are the OPTION elements below it (also
 * inside OPTGROUP). A drop-down with no option selected shows, and
 * submits, its first option.
 */
public class DSelectElement extends FormTypeElement implements HTMLSelectElement {

    /**
     * The painter of a select, told about changes of the element and of
     * its options.
     */
    public interface SelectPainter extends ObjectPainter {
        void onElementAttrChange(DElement element, DAttr attr);
        void onOptionSelectionChange();
        void onOptionAttrChange(DOptionElement option, DAttr attr);
    }

    protected DSelectElement(DDocument doc, int type) {
        super(doc, type);
    }

//{{{ options

    /**
     * Next option after the node in document order below this element.
     */
    private DOptionElement optionAfter(DNode n) {
        // Pre-order walk: descend first, otherwise climb to the nearest node with a next sibling.
        // The climb stops at this select, so the walk never leaves its subtree.
        while (true) {
            if (n.first != null) {
                n = n.first;
            } else {
                while (n != this && n.next == null) {
                    n = n.parent;
                }
                if (n == this || n == null) {
                    return null;
                }
                n = n.next;
            }
            // Non-option nodes such as OPTGROUP are passed through, so their children are still
            // reached.
            if (n instanceof DOptionElement) {
                return (DOptionElement)n;
            }
        }
    }

    /**
     * Starting from the select itself yields its first option, or null when it has none.
     */
    public DOptionElement firstDOption() {
        return optionAfter(this);
    }

    public DOptionElement nextDOption(DOptionElement o) {
        return optionAfter(o);
    }

    public DOptionElement getDOption(int index) {
        if (index < 0) {
            return null;
        }
        DOptionElement o = firstDOption();
        // Each step walks on from the previous option, so the cost grows with the index; index 2
        // moves twice from the first option. An index past the end gives null.
        while (o != null && index-- > 0) {
            o = nextDOption(o);
        }
        return o;
    }

    public int getLength() {
        int count = 0;
        // A full walk on every call.
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            count++;
        }
        return count;
    }

    /**
     * Scripts set options[i] to an option (replacing the one there, or appending) or to null
     * (removing it), and options.length to cut the list.
     */
    public HTMLCollection getOptions() {
        return new DNodeList(this, "option") {
            public void setSlot(int index, Object value, DynEnv env) {
                Object o = env.toNative(value);
                // Removes the option at the index first, then inserts the new one before whatever
                // option now sits at that index. Past the end, getDOption gives null as the
                // reference. A value that is not an element only removes.
                remove(index);
                if (o instanceof HTMLElement) add((HTMLElement)o, getDOption(index));
            }

            public int setDynamicValue(String id, Object value, DynEnv env) {
                // A length write goes to the select's own handler, which cuts the list through
                // setLength.
                return id.equals("length") ? DSelectElement.this.setDynamicValue(id, value, env)
                    : super.setDynamicValue(id, value, env);
            }
        };
    }

    void setLength(int length) {
        // Removes at index length repeatedly, so every option from that index on goes. With 5
        // options and length 2, it removes three times at index 2. A length at or above the count
        // removes nothing.
        while (getLength() > length) {
            remove(length);
        }
    }

    public DOptionElement getSelectedDOption() {
        int index = getSelectedIndex();
        return (index >= 0) ? getDOption(index) : null;
    }

    /**
     * Index of the first selected option; a drop-down (single select of
     * size 1) with none selected gives 0, its first option; otherwise -1.
     */
    public int getSelectedIndex() {
        int index = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            if (o.getSelected()) {
                return index;
            }
            index++;
        }
        // Reached only when no option is selected, and index then equals the option count, so
        // index > 0 means there is at least one option. A drop-down of three unselected options
        // gives 0; with multiple set, or size 4, it gives -1.
        return (index > 0 && !getMultiple() && getSize() <= 1) ? 0 : -1;
    }

    /**
     * Selects only the option at the index; -1 deselects all.
     */
    public void setSelectedIndex(int index) {
        int i = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            // Every option is written, so an index out of range, including -1, deselects all of
            // them.
            o.setSelectedState(i++ == index);
        }
        // The painter is told once, after all options have changed.
        selectionChanged();
    }

    /**
     * Selection made in the view, which already shows it: a multiple
     * select toggles the option, a single one selects it (the option the
     * user left is reported too, and is passed over). Fires the change
     * event.
     */
    public void setSelectedIndexByUser(int index) {
        DOptionElement o = getDOption(index);
        if (o == null) {
            return;
        }
        if (getMultiple()) {
            o.setSelectedState(!o.getSelected());
        } else if (o.getSelected()) {
            return;
        } else {
            for (DOptionElement p = firstDOption(); p != null; p = nextDOption(p)) {
                p.setSelectedState(p == o);
            }
        }
        // Only the change event is dispatched here; the painter is not notified, since the view
        // already shows the choice.
        DOMEvent event = doc.createDOMEvent(DOMEvent.CHANGE);
        event.target = this;
        doc.processEvent(event);
    }

    /**
     * Called by an option to change its state.
     */
    void selectOption(DOptionElement option, boolean select) {
        // Only selecting in a single select clears the others. Deselecting, or any change in a
        // multiple select, touches just this option.
        if (select && !getMultiple()) {
            for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
                o.setSelectedState(o == option);
            }
        } else {
            option.setSelectedState(select);
        }
        selectionChanged();
    }

    public void add(HTMLElement element, HTMLElement before) throws DOMException {
        if (element instanceof DOptionElement) {
            // When before sits in an OPTGROUP that is a direct child of this select, the new
            // option goes into that group; otherwise it goes into the select itself. Elements that
            // are not options are ignored.
            DNode parent = (before instanceof DNode && ((DNode)before).parent != null
                    && ((DNode)before).parent.parent == this) ? ((DNode)before).parent : this;
            parent.insertBefore(element, before);
            // An option that arrives already selected goes through selectOption, so a single
            // select keeps just one selection.
            if (((DOptionElement)element).getSelected()) {
                selectOption((DOptionElement)element, true);
            } else {
                selectionChanged();
            }
        }
    }

    public void remove(int index) {
        DOptionElement o = getDOption(index);
        if (o != null) {
            // Removed from its own parent, which may be an OPTGROUP rather than this select.
            o.parent.removeDChild(o);
            selectionChanged();
        }
    }

    /**
     * Restores the default selection.
     */
    void reset() {
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            // Copies each option's attribute default into its current state.
            o.setSelectedState(o.getDefaultSelected());
        }
        selectionChanged();
    }

    private SelectPainter getSelectPainter() {
        // A missing document, pilot, pool or matching painter makes every notification a no-op.
        ThePilot pilot = (doc != null) ? doc.pilot : null;
        if (pilot != null && pilot.objectPool != null) {
            ObjectPainter painter = pilot.objectPool.getNodePainter(this);
            if (painter instanceof SelectPainter) {
                return (SelectPainter)painter;
            }
        }
        return null;
    }

    private void selectionChanged() {
        SelectPainter painter = getSelectPainter();
        if (painter != null) {
            painter.onOptionSelectionChange();
        }
    }

    void onOptionAttrChange(DOptionElement option, DAttr a) {
        SelectPainter painter = getSelectPainter();
        if (painter != null) {
            painter.onOptionAttrChange(option, a);
        }
    }

//}}}

//{{{ HTMLSelectElement

    public String getType() {
        return getMultiple() ? "select-multiple" : "select-one";
    }

    public String getValue() {
        DOptionElement o = getSelectedDOption();
        // Gives an empty string when nothing is selected, including a select with no options; a
        // drop-down with options falls back to its first.
        return (o != null) ? o.getValue() : "";
    }

    /**
     * Selects the first option with the value.
     */
    public void setValue(String value) {
        int index = 0;
        for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
            // Compares against getValue, which falls back to the option text. No match leaves the
            // selection as it was.
            if (o.getValue().equals(value)) {
                setSelectedIndex(index);
                return;
            }
            index++;
        }
    }

    public boolean getDisabled() {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean v) {
        setAttribute(38, v ? "disabled" : null);
    }

    public boolean getMultiple() {
        return getAttribute(62) != null;
    }

    public void setMultiple(boolean v) {
        setAttribute(62, v ? "multiple" : null);
    }

    public int getSize() {
        return getAttributeAsInt("size");
    }

    public void setSize(int size) {
        setAttribute(100, Integer.toString(size));
    }

    public int getTabIndex() {
        return getAttributeAsInt("tabindex");
    }

    public void setTabIndex(int index) {
        setAttribute(107, Integer.toString(index));
    }

    public void blur() {
        TheView view = doc.getDomView();
        if (view != null) view.onNodeExit(this);
    }

    public void focus() {
        TheView view = doc.getDomView();
        if (view != null) view.onNodeEnter(this);
    }

//}}}

    /**
     * Every selected option sends its value.
     */
    void appendFormData(FormSubmitData data) {
        // In a multiple select, each selected option adds its own pair, so two selected options
        // give two pairs under one name.
        if (getMultiple()) {
            for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
                if (o.getSelected()) {
                    data.appendData(getDName(), o.getValue());
                }
            }
        } else {
            // Uses getSelectedDOption, so an unselected drop-down still submits its first option.
            DOptionElement o = getSelectedDOption();
            if (o != null) {
                data.appendData(getDName(), o.getValue());
            }
        }
    }

//{{{ DynamicObject

    public Object getDynamicValue(String name, DynEnv env) {
        int id = memberId(name);
        // Negative ids are methods, returned as callable wrappers that execDynamicMethod later
        // runs.
        if (id < 0) {
            return env.wrapMethod(this, name);
        }
        switch (id) {
            case 1: return getOptions();
            case 2: return env.wrapInt(getSelectedIndex());
            case 3: return getValue();
            case 4: return env.wrapInt(getLength());
            case 5: return getType();
            case 6: return env.wrapBoolean(getDisabled());
            case 7: return env.wrapBoolean(getMultiple());
            case 8: return env.wrapInt(getSize());
        }
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env) {
        int id = memberId(name);
        switch (id) {
            // Unknown names go to the superclass. Read-only properties (options, type) and method
            // names reach SETD_IGNORE.
            case 0: return super.setDynamicValue(name, value, env);
            case 2: setSelectedIndex(env.toInt(value)); return SETD_OK;
            case 3: setValue(env.toStr(value)); return SETD_OK;
            case 4: setLength(env.toInt(value)); return SETD_OK;
            case 6: setDisabled(env.toBoolean(value)); return SETD_OK;
            case 7: setMultiple(env.toBoolean(value)); return SETD_OK;
            case 8: setSize(env.toInt(value)); return SETD_OK;
        }
        return SETD_IGNORE;
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        switch (memberId(name)) {
            case -1: // add(option, before)
            {
                // The second argument is optional, and anything that is not an element is treated
                // as no reference.
                Object before = (args.length > 1) ? env.toNative(args, 1) : null;
                add((HTMLElement)env.toNative(args, 0),
                    (before instanceof HTMLElement) ? (HTMLElement)before : null);
                return env.wrapVoid();
            }
            case -2:
                remove(env.toInt(args, 0));
                return env.wrapVoid();
            case -3:
                blur();
                return env.wrapVoid();
            case -4:
                focus();
                return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }

    private static final String[] MEMBERS = {
        "options", "selectedIndex", "value", "length", "type", "disabled", "multiple", "size"
    };
    private static final String[] METHODS = { "add", "remove", "blur", "focus" };

    /**
     * Positive ids are properties, negative ids are methods, 0 is unknown.
     */
    private static int memberId(String name) {
        for (int i = 0; i < MEMBERS.length; i++) {
            if (MEMBERS[i].equals(name)) return i + 1;
        }
        for (int i = 0; i < METHODS.length; i++) {
            if (METHODS[i].equals(name)) return -(i + 1);
        }
        return 0;
    }

//}}}
}
