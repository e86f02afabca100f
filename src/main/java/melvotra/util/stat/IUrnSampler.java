package melvotra.util.stat;

/**
 * Draws values from an urn, see IUrn.getSampler.
 */
public interface IUrnSampler<T> {
}
