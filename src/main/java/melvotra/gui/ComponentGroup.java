package melvotra.gui;

public class ComponentGroup 
{
}
