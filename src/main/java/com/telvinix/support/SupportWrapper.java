package com.telvinix.support;

import com.telvinix.tools.TelvinixWrapper;

/**
 * The "support" node of the settings; it adds nothing to the base wrapper.
 */
public class SupportWrapper extends TelvinixWrapper {
}
