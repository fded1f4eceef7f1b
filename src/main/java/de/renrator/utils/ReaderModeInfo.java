/*
 * Turns a reader's raw mode byte and optional script name bytes into a mode enum and a string.
 * Both are set at construction and printed by toString.
 */
package de.renrator.utils;

import de.renrator.InternalDev;

public class ReaderModeInfo
{

    private final ReaderModesEnum mode;

    private String scriptName;

    public ReaderModeInfo( byte _mode, byte[] _scriptName )
    {
        // Only 0 means DOC; every other byte value, including negatives, is treated as SPC.
        if( _mode == 0 )
        {
            this.mode = ReaderModesEnum.DOC;
        }
        else
        {
            this.mode = ReaderModesEnum.SPC;
        }

        // A null array leaves scriptName null, which getScriptName returns and toString prints as
        // "null".
        if( _scriptName != null )
        {
            try
            {
                // Decodes with the platform default charset; if decoding throws, the name falls
                // back to an empty string.
                this.scriptName = new String( _scriptName );
            }
            catch( Exception _ex )
            {
                InternalDev.devLog( _ex );
                this.scriptName = "";
            }
        }

    }

    /**
     * @return the mode
     */
    public ReaderModesEnum getMode()
    {
        return this.mode;
    }

    /**
     * @return the scriptName if set (No script active if empty)
     */
    public String getScriptName()
    {
        return this.scriptName;
    }

    @Override
    public String toString()
    {
        String txt = "";

        txt += "Mode: " + this.mode.toString() + "\n";
        txt += "ScriptName: " + this.scriptName + "\n";

        return txt;
    }

}
