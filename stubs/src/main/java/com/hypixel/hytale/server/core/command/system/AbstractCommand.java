// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * A command: name, aliases, description, required arguments, sub-commands, usage variants
 * (the same command with another number of arguments) and its permission.
 *
 * <p>Permission: {@link #requirePermission(String)} names the node; {@link #requireNoPermission()}
 * lets everyone run it; otherwise the node is {@code <group>.<plugin>.command.<name>}, set when a
 * plugin registers the command.</p>
 */
public abstract class AbstractCommand {

    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();
    private String permission;
    private boolean permissionSet;
    private boolean allowsExtraArguments;
    private AbstractCommand parent;

    protected AbstractCommand(String name, String description) {
        this.name = name == null ? null : name.toLowerCase(Locale.ROOT);
        this.description = description;
    }

    /** A usage variant: no name of its own. */
    protected AbstractCommand(String description) {
        this(null, description);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void addAliases(String... names) {
        for (String n : names) {
            aliases.add(n.toLowerCase(Locale.ROOT));
        }
    }

    public void requirePermission(String node) {
        this.permission = node;
        this.permissionSet = true;
    }

    public void requireNoPermission() {
        this.permission = null;
        this.permissionSet = true;
    }

    /** The node this command needs, or {@code null} for none. */
    public String getPermission() {
        return permission;
    }

    public void setAllowsExtraArguments(boolean allows) {
        this.allowsExtraArguments = allows;
    }

    public boolean allowsExtraArguments() {
        return allowsExtraArguments;
    }

    public void addSubCommand(AbstractCommand command) {
        command.parent = this;
        subCommands.add(command);
    }

    public void addUsageVariant(AbstractCommand variant) {
        variant.parent = this;
        usageVariants.add(variant);
    }

    public List<AbstractCommand> getSubCommands() {
        return subCommands;
    }

    public List<AbstractCommand> getUsageVariants() {
        return usageVariants;
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, argDescription, type);
        requiredArgs.add(arg);
        return arg;
    }

    public List<RequiredArg<?>> getRequiredArgs() {
        return requiredArgs;
    }

    /** Whether the name or an alias is {@code word}. */
    public boolean matches(String word) {
        String w = word.toLowerCase(Locale.ROOT);
        return w.equals(name) || aliases.contains(w);
    }

    /** Whether the sender may run this command. */
    public boolean hasPermission(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** The full command path, e.g. {@code kskronen pay}. */
    public String getFullName() {
        if (parent == null) {
            return name;
        }
        return name == null ? parent.getFullName() : parent.getFullName() + " " + name;
    }

    /** One usage line: {@code /kskronen pay <person-amount-reason>}. */
    public String getUsage() {
        StringBuilder sb = new StringBuilder("/").append(getFullName());
        for (RequiredArg<?> arg : requiredArgs) {
            sb.append(" <").append(arg.getName()).append('>');
        }
        return sb.toString();
    }

    /** Called when a plugin registers the command: gives unset permissions their default node. */
    void assignDefaultPermission(String base) {
        if (!permissionSet) {
            permission = base + "." + (getFullName() == null ? "" : getFullName().replace(' ', '.'));
            permissionSet = true;
        }
        for (AbstractCommand sub : subCommands) {
            sub.assignDefaultPermission(base);
        }
        for (AbstractCommand variant : usageVariants) {
            variant.assignDefaultPermission(base);
        }
    }

    /** Runs the command; the future completes when it has run. */
    protected abstract CompletableFuture<Void> execute(CommandContext ctx);

    CompletableFuture<Void> run(CommandContext ctx) {
        return execute(ctx);
    }
}
