/*
 * Concrete subclass of em that adds no members of its own.
 */
package app.alrenex.retro.iconpack.services;

import o.em;

public class MuzeiService extends em {
}
