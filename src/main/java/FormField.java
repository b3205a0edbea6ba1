import javax.microedition.lcdui.TextField;

/**
 * One named text field of a service form; its name and value are sent when the form is submitted.
 */
public final class FormField extends TextField {
    private final String name;

    public FormField(String name, String label) {
        // The field starts with no text, takes any characters and holds at most 64 of them.
        super(label, null, 64, TextField.ANY);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return getString();
    }
}
