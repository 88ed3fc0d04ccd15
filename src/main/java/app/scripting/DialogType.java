/*
 * Eight dialog kinds, from yes/no and OK prompts to text, option and date/time input.
 */
package app.scripting;

public enum DialogType
{
    YESNO, 
    OKCANCEL, 
    TEXT, 
    OPTIONS, 
    OK, 
    DATE, 
    DATETIME, 
    TIME;
}
