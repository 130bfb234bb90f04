/*
 * A non-persistent, non-exclusive entity with a mass, position and shape. The constructor builds
 * its PhysicsBody from a new BodyDef and a BodyFactory(11, this), attaches it and keeps it. When
 * drawn, it puts its shape on the DrawContext.
 */
package unnamed;

public final class TrackedBody extends BaseEntity implements Tickable {
    public float mass;
    public ShapeSpec shape;
    public Vector2Value position;
    public TrackedBodyState bodyState;
    public final PhysicsBody physicsBody;

    public TrackedBody(float mass, Vector2Value position, ShapeSpec shape) {
        this.mass = mass;
        this.position = position;
        this.shape = shape;
        BodyFactory factory = new BodyFactory(11, this);
        PhysicsBody body = new PhysicsBody(new BodyDef(), factory);
        attachBody(body);
        this.physicsBody = body;
    }

    @Override
    public void accept(DrawContext context) {
        DrawSupport.setShape(context, this.shape);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }
}
