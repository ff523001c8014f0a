package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform: a property of an entity.
 */
public interface IDataEntityProperty {
    String getName();
}
