import javax.swing.JTextField;

/**
 * FocusTextField is a JTextField that requests focus as soon as it is
 * added to a displayable container.
 */
final class FocusTextField extends JTextField {
	/**
     * Creates a FocusTextField with the given initial text.
     *
     * @param search the <code>TextSearch</code> that created this FocusTextField
     * @param text initial text of the field
     */
    FocusTextField(TextSearch search, String text) {
        // The search argument is not used; only the initial text is passed on.
        super(text);
    }

    /**
     * Requests focus once the field has been added.
     */
    @Override
    public final void addNotify() {
        super.addNotify();
        // Focus is requested here because the field can only take focus once it is displayable.
        requestFocus();
    }    
}
