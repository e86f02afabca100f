package melvotra.units;

public class UnitDouble 
{
}
