package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** Stand-in for Forge's FMLJavaModLoadingContext: gives the mod being constructed its own mod event bus. */
public class FMLJavaModLoadingContext {

    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** The context of the mod whose constructor is running. */
    public static FMLJavaModLoadingContext get() {
        return ModLoadingContext.get().extension();
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
