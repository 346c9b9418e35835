// Replacement of the treasury base library's base data edit plug-in.
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

public class TmcBaseDataEdit extends AbstractBasePlugIn {
}
