package melvotra.gui;

public class guiUtil 
{
}
