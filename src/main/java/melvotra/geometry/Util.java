package melvotra.geometry;

public class Util 
{
}
