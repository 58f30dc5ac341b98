package pl.pelritec.socrates.cryptoagent.command.sign.marker;

/**
 * Marker interface for sign commands.
 */
public interface SignCommandMarker
{

}
