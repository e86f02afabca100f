package melvotra.geometry;

public class AABox 
{
}
