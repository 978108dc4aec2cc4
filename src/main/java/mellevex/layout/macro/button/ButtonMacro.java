package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;

/**
 * The base of the macros that show a button.
 */
public abstract class ButtonMacro extends Macro {

    public ButtonMacro(LayoutPart part) {
        super(part);
    }
}
