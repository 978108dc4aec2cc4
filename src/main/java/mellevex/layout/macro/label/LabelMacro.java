package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.macro.Macro;

/**
 * The base of the macros that show values without input.
 */
public abstract class LabelMacro extends Macro {
    protected static final OperatingMode VIEWEREDITING = OperatingMode.VIEWEREDITING;

    public LabelMacro(LayoutPart part) {
        super(part);
    }
}
