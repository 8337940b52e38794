/*
 * Represents one CSS style sheet, with its media list, its rule list and links to its owning node,
 * parent sheet or owning rule. Rule edits go straight to the DRuleList, and changed() reports a
 * change upward to the first owner present.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements StyleSheet, CSSStyleSheet {
	int index;

	private boolean disabled = false;
	private DNode ownerNode;
	private DStyleSheet parentSheet;
	private DCSSRule ownerRule;
	private String href;
	private String title;
	DMediaList media;
	private DRuleList rules;

	protected DStyleSheet(int index, DNode ownerNode, DStyleSheet parentSheet, DCSSRule ownerRule) {
		this.index       = index;
		this.ownerNode   = ownerNode;
		this.parentSheet = parentSheet;
		this.ownerRule   = ownerRule;
		media = new DMediaList();
		rules = new DRuleList();
	}

	// StyleSheet
	public String getType() {
		return "text/css";
	}

	public boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		// Setting disabled counts as a change even when the value stays the same.
		changed();
	}

	public Node getOwnerNode() {
		return ownerNode;
	}

	public StyleSheet getParentStyleSheet() {
		return parentSheet;
	}

	public String getHref() {
		return href;
	}

	void setHref(String href) {
		this.href = href;
	}

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public MediaList getMedia() {
		return media;
	}

	// CSSStyleSheet
	public CSSRule getOwnerRule() {
		return ownerRule;
	}

	public final CSSRuleList getCssRules() {
		return (rules);
	}

	protected DRuleList getDCssRules() {
		return (rules);
	}

	public int insertRule(String rule, int index) {
		return (rules.insertRule(rule, index));
	}

	public void deleteRule(int index) {
		rules.deleteRule(index);
	}

	/**
	 * Returns the same list object as getCssRules.
	 */
	public CSSRuleList getRules() {
		return rules;
	}

	final void changed() {
		// Propagation climbs parent sheets recursively until a sheet with an owner node bumps its
		// document's change counter or one with an owning rule invalidates that rule. A sheet with
		// none of the three notifies nothing.
		if (ownerNode != null) {
			ownerNode.getOwnerDDocument().changeCount++;
		} else if (parentSheet != null) {
			parentSheet.changed();
		} else if (ownerRule != null) {
			ownerRule.invalidate();
		}
	}
}
