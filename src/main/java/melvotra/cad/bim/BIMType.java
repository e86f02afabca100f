package melvotra.cad.bim;

/**
 * The type hierarchy of the BIM (IFC) entities read; Root is the neutral type of everything else.
 */
public enum BIMType {
    /**
     * Root has no parent, so every parent chain ends in null and isDescendentOf stops.
     */
    Root(null),
    Project(Root),
    SpatialStructureElement(Root),
    Site(SpatialStructureElement),
    Building(SpatialStructureElement),
    BuildingStorey(SpatialStructureElement),
    Space(SpatialStructureElement),
    Element(Root),
    BuildingElement(Element),
    Wall(BuildingElement),
    WallStandardCase(Wall),
    Slab(BuildingElement),
    Roof(BuildingElement),
    Beam(BuildingElement),
    Column(BuildingElement),
    Door(BuildingElement),
    Window(BuildingElement),
    Stair(BuildingElement),
    Railing(BuildingElement),
    Covering(BuildingElement),
    BuildingElementProxy(BuildingElement),
    FurnishingElement(Element),
    FeatureElement(Element),
    FeatureElementSubtraction(FeatureElement),
    OpeningElement(FeatureElementSubtraction),
    VoidingFeature(FeatureElementSubtraction),
    Annotation(Root);

    private final BIMType d_parent;

    BIMType(BIMType parent) {
        d_parent = parent;
    }

    /** Whether this type is ancestor or lies below it. */
    public boolean isDescendentOf(BIMType ancestor) {
        // Starts at this, so a type is its own descendant: WallStandardCase is a descendant of
        // WallStandardCase, Wall, BuildingElement, Element and Root.
        for (BIMType t = this; t != null; t = t.d_parent) {
            if (t == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The type of an IFC entity name such as "IFCWALL"; Root when not known. */
    public static BIMType forIfc(String entity) {
        for (BIMType t : values()) {
            // Case-insensitive match against "IFC" plus the name, so "IfcSlab" gives Slab; a null
            // entity throws NullPointerException.
            if (entity.equalsIgnoreCase("IFC" + t.name())) {
                return t;
            }
        }
        return Root;
    }
}
